/* Stand-in for Glide's RequestOptions (the library can't be had here): a standalone set of request options. */
package com.bumptech.glide.request;

public class RequestOptions extends BaseRequestOptions<RequestOptions> {
}
