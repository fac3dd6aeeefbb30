/* Stand-in for Glide's TransitionOptions (the library can't be had here): transitions are accepted and ignored. */
package com.bumptech.glide;

public abstract class TransitionOptions<CHILD extends TransitionOptions<CHILD, TranscodeType>, TranscodeType> {
}
