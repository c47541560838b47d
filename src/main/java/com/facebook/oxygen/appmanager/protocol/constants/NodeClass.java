package com.facebook.oxygen.appmanager.protocol.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the class that describes the node of the annotated field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NodeClass {
    /**
     * Class holding the node's field-name constants, such as ARTIFACT_NODE.
     */
    Class nodeClass();
}
