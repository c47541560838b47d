package com.facebook.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
* Marks a class as allowed to be extended.
*/
@Retention(RetentionPolicy.SOURCE)
public @interface OkToExtend {
}
