// Plain stand-in for the Facebook SDK's GameRequestContent (a sign-in and social service, not rebuilt).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameRequestContent {
    private final String message;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        // When no recipients are set, this stub gives an empty list, while the Facebook SDK's
        // getRecipients gives null.
        this.recipients = builder.recipients != null
                ? Collections.unmodifiableList(new ArrayList<>(builder.recipients)) : Collections.emptyList();
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    @Override
    public String toString() {
        return "{GameRequestContent message:" + message + " recipients:" + recipients + "}";
    }

    public static final class Builder {
        private String message;
        private List<String> recipients;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
