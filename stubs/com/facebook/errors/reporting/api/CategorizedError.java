// Stand-in for the maker's error reporting API: an error with a category.
package com.facebook.errors.reporting.api;

/** An error that names the category it is reported under. */
public interface CategorizedError {

  String getCategory();
}
