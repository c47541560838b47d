/*
 * Mutable value object for one stored settings row, keyed by name and package signature, with
 * three flags, an optional string value and an enabled bit.
 */
package com.facebook.oxygen.appmanager.firstparty.settings.b;

public class Setting {
    /**
     * Defaults use null for the value, matching the value column, which is the only nullable
     * column in the schema.
     */
    public static final String defaultValue = null;

    private String name;
    private String packageSignature;
    private boolean flag1;
    private boolean flag2;
    private boolean flag3;
    private String value;
    private boolean enabled;

    public Setting(
            String name,
            String packageSignature,
            boolean flag1,
            boolean flag2,
            boolean flag3,
            String value,
            boolean enabled) {
        this.name = name;
        this.packageSignature = packageSignature;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.value = value;
        this.enabled = enabled;
    }

    /**
     * A default has all three flags true, a null value and enabled false; for example
     * createDefault("x", "s") yields x, s, true, true, true, null, false.
     */
    public static Setting createDefault(String name, String packageSignature) {
        return new Setting(
                name, packageSignature, true, true, true, defaultValue, false);
    }

    /**
     * Field-by-field copy, so the copy can be changed through the setters without affecting the
     * source; a null argument throws NullPointerException on the first getter call.
     */
    public static Setting copyOf(Setting setting) {
        return new Setting(
                setting.getName(),
                setting.getPackageSignature(),
                setting.isFlag1(),
                setting.isFlag2(),
                setting.isFlag3(),
                setting.getValue(),
                setting.isEnabled());
    }

    public String getName() {
        return name;
    }

    public String getPackageSignature() {
        return packageSignature;
    }

    public boolean isFlag1() {
        return flag1;
    }

    public boolean isFlag2() {
        return flag2;
    }

    public boolean isFlag3() {
        return flag3;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only the flags, value and enabled bit have setters; name and package signature stay fixed
     * after construction, and together they form the storage key.
     */
    public void setFlag1(boolean _flag1) { flag1 = _flag1;}

    public void setFlag2(boolean _flag2) { flag2 = _flag2;}

    public void setFlag3(boolean _flag3) { flag3 = _flag3;}

    public void setValue(String _value) { value = _value;}

    public void setEnabled(boolean _enabled) { enabled = _enabled;}
}
