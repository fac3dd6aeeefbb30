/* Stand-in for Glide's Priority (the library can't be had here): accepted by requests and ignored. */
package com.bumptech.glide;

public enum Priority { IMMEDIATE, HIGH, NORMAL, LOW }
