/* Stand-in for Glide's DecodeFormat (the library can't be had here): accepted by requests and ignored. */
package com.bumptech.glide.load;

public enum DecodeFormat { PREFER_ARGB_8888, PREFER_RGB_565 }
