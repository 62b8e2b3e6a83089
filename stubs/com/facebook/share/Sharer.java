// Plain stand-in for the Facebook SDK's Sharer (a sign-in and social service, not rebuilt).
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
