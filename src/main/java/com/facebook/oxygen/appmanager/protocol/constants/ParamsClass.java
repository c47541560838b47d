package com.facebook.oxygen.appmanager.protocol.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation is placed on fields as a descriptor of what kind of parameters a particular node
 * supports.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamsClass {

    /**
     * Class holding the node's parameter-name constants, such as MODULES_PARAMS.
     */
    Class paramsClass();
}
