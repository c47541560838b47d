package com.facebook.annotationprocessors.transformer.api;

/**
* Any references of AnnotationA from processor are redirected to AnnotationB
*/
public @interface RedirectedFrom {
  /**
  * Name of the AnnotationProcessor from which these annotations should be redirected
  */
  String processor();

  /**
  * Name of the annotation which should be translated
  */
  String from();
}
