/* Stand-in for Glide's RequestManagerTreeNode (the library can't be had here): there is one RequestManager, so it is only a type. */
package com.bumptech.glide.manager;

public interface RequestManagerTreeNode {
}
