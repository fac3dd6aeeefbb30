/* Stand-in for Glide's Transformation (the library can't be had here): only the type is needed, custom transforms are ignored. */
package com.bumptech.glide.load;

public interface Transformation<T> {
}
