// Plain stand-in for the Facebook SDK's ShareContent (a sign-in and social service, not rebuilt).
package com.facebook.share.model;

public abstract class ShareContent {
}
