package com.facebook.annotationprocessors.transformer.api;

/**
* Any references to AnnotationA from processor are redirected to
* AnnotationB
*/
public @interface RedirectedTo {
  /**
  * Name of the AnnotationProcessor to which these annotations should be redirected
  */
  String processor();

  /**
  * Name of the annotation which should be translated
  */
  String to();
}
