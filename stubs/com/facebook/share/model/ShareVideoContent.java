// Plain stand-in for the Facebook SDK's ShareVideoContent (a sign-in and social service, not rebuilt).
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        this.video = builder.video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    @Override
    public String toString() {
        return "{ShareVideoContent video:" + (video != null ? video.getLocalUrl() : null) + "}";
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
