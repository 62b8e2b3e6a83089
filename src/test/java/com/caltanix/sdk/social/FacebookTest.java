package com.caltanix.sdk.social;

import static com.caltanix.sdk.social.SocialLoginTest.errorCode;
import static com.caltanix.sdk.social.SocialLoginTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.caltanix.backend.BackendStandIn;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.host.UnityGame;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** The Facebook jobs of CGFacebookWrapper (permissions, user data, friends, shares, game requests, app events), signed in through the account module. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Set only by start(), so every test must call start() before call, received, requests or
     * picture; close() also depends on it being set.
     */
    private UnityGame game;

    @Test
    public void permissionsUserDataAndFriendsComeFromTheSignedInPlayersFacebook() throws Exception {
        // The game starts with no player logged in, because start() logs out any player left from
        // before.
        start();
        // a friend of the player has an account of the game
        LoginManager.setLocalPlayer("100000000000501", "Eve Fb");
        // The friend logs in once so that the backend holds an fpid for her Facebook id. Her fpid
        // is kept so it can be checked against getFpUsersByFBFriends later, and she logs out so
        // the tested player can log in.
        String friendFpid = SocialLoginTest.session(call("CGAccountWrapper.login 2", "OnLoginSuccess")).getString("fpid");
        call("CGAccountWrapper.logout", "OnLogout");
        LoginManager.setLocalPlayer("100000000000500", "Al Fb");
        call("CGAccountWrapper.login 2", "OnLoginSuccess");

        // the login asked for the configured permissions; more are asked for when the game needs them
        assertEquals(true, game.call("CGFacebookWrapper.hasPermission user_friends"));
        // The login granted user_friends but not email; askPermission then answers with the asked
        // permission as its message and adds it.
        assertEquals(false, game.call("CGFacebookWrapper.hasPermission email"));
        assertEquals("email", json(call("CGFacebookWrapper.askPermission email", "OnFacebookAskPermissionSuccess")).getString("message"));
        assertEquals(true, game.call("CGFacebookWrapper.hasPermission email"));
        // Only the next dialog is canceled, so the refused askPermission answers Fail with the
        // permission name and the canceled error code, and the permission stays missing.
        FacebookSdk.cancelNextDialog();
        JSONObject refused = json(call("CGFacebookWrapper.askPermission user_link", "OnFacebookAskPermissionFail"));
        assertEquals("user_link", refused.getString("message"));
        assertEquals(CGError.FacebookUserCanceledAction.getErrCode(), errorCode(refused.toString()));
        assertEquals(false, game.call("CGFacebookWrapper.hasPermission user_link"));

        // The Graph "me" answer must be set before getUserData. The uid checked below equals the
        // local player's id, which this answer does not contain, and pic comes from
        // picture.data.url.
        GraphRequest.setAnswer("me", new JSONObject().put("name", "Al Fb").put("email", "al@example.com")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.example/al.jpg"))));
        JSONObject user = SocialLoginTest.message(call("CGFacebookWrapper.getUserData", "OnGetUserDataSuccess"));
        assertEquals("100000000000500", user.getString("uid"));
        assertEquals("al@example.com", user.getString("email"));
        assertEquals("https://graph.example/al.jpg", user.getString("pic"));
        assertEquals(com.facebook.AccessToken.getCurrentAccessToken().getToken(), user.getString("access_token"));
        // A Graph error on "me" turns getUserData into an error answer: the Facebook error code,
        // with the Graph message as its extra.
        GraphRequest.setError("me", 190, "Error validating access token");
        JSONObject error = new JSONObject(json(call("CGFacebookWrapper.getUserData", "OnGetUserDataError")).getString("error"));
        assertEquals(CGError.FacebookException.getErrCode(), error.getInt("errorCode"));
        assertEquals("Error validating access token", error.getString("extra"));

        // the friends who play: their Facebook data, and their accounts in the game
        assertEquals(CGError.FacebookGetFriendsDataFailed.getErrCode(), errorCode(call("CGFacebookWrapper.getGameFriends", "OnGetGameFriendsError")));
        // start() cleared all Graph answers, so the getGameFriends call just above had nothing for
        // me/friends and failed. Now two friends are listed, Eve first.
        GraphRequest.setAnswer("me/friends", new JSONObject().put("data", new JSONArray()
                .put(friend("100000000000501", "Eve Fb")).put(friend("100000000000502", "Bob Fb"))));
        JSONArray friends = new JSONArray(json(call("CGFacebookWrapper.getGameFriends", "OnGetGameFriendsSuccess")).getString("message"));
        assertEquals(2, friends.length());
        assertEquals("Eve Fb", friends.getJSONObject(0).getString("name"));
        assertEquals("https://graph.example/100000000000501.jpg", friends.getJSONObject(0).getString("pic"));
        // Only Eve has logged in to the game, so only she comes back, with her Facebook id as sid
        // and the fpid kept at the start; Bob has no account.
        JSONArray players = new JSONArray(json(call("CGFacebookWrapper.getFpUsersByFBFriends", "OnGetFacebookGetGameFriendsFpid")).getString("message"));
        assertEquals(1, players.length());
        assertEquals("100000000000501", players.getJSONObject(0).getString("sid"));
        assertEquals(friendFpid, players.getJSONObject(0).getString("fpid"));
        // requests() lists the newest first, so get(0) is the latest social_to_fpid lookup. It
        // sent both friend ids comma-joined, in the friend list's order.
        BackendStandIn.Received lookup = requests("social_to_fpid").get(0);
        assertEquals("100000000000501,100000000000502", lookup.params.get("social_ids"));
        assertEquals("fb-business", lookup.params.get("social_type"));
        GraphRequest.setAnswer("me/invitable_friends", new JSONObject().put("data", new JSONArray().put(friend("100000000000503", "Cid Fb"))));
        JSONArray invitable = new JSONArray(json(call("CGFacebookWrapper.getGameInvitableFriends", "OnGetGameInvitableFriendsSuccess")).getString("message"));
        assertEquals("100000000000503", invitable.getJSONObject(0).getString("id"));

        // logged out of the game, the player is logged out of Facebook too
        call("CGAccountWrapper.logout", "OnLogout");
        // The game logout also ends the Facebook login, so permissions are gone and every Facebook
        // call answers FacebookNotLoggedIn.
        assertEquals(false, game.call("CGFacebookWrapper.hasPermission user_friends"));
        assertEquals(CGError.FacebookNotLoggedIn.getErrCode(), errorCode(call("CGFacebookWrapper.getUserData", "OnGetUserDataError")));
        assertEquals(CGError.FacebookNotLoggedIn.getErrCode(), errorCode(call("CGFacebookWrapper.getGameFriends", "OnGetGameFriendsError")));
        assertEquals(CGError.FacebookNotLoggedIn.getErrCode(), errorCode(call("CGFacebookWrapper.sendGameRequest Hi", "OnSendGameRequestError")));
    }

    @Test
    public void sharesGameRequestsAndEventsGoThroughFacebooksDialogsAndLogger() throws Exception {
        start();
        LoginManager.setLocalPlayer("100000000000600", "Flo Fb");
        call("CGAccountWrapper.login 2", "OnLoginSuccess");

        String post = json(call("CGFacebookWrapper.shareLink https://www.caltanix.com/demo", "OnShareSuccess")).getString("post_id");
        // The post id begins with the player's Facebook id and an underscore.
        assertTrue(post, post.startsWith("100000000000600_"));
        assertEquals("https://www.caltanix.com/demo", ((ShareLinkContent) lastShared()).getContentUrl().toString());
        // A canceled dialog answers the canceled error code, while a failed one answers
        // FacebookException with the failure message as extra.
        FacebookSdk.cancelNextDialog();
        assertEquals(CGError.FacebookUserCanceledAction.getErrCode(), errorCode(call("CGFacebookWrapper.shareLink https://www.caltanix.com/demo", "OnShareError")));
        FacebookSdk.failNextDialog("no network");
        JSONObject failed = new JSONObject(json(call("CGFacebookWrapper.shareLink https://www.caltanix.com/demo", "OnShareError")).getString("error"));
        assertEquals(CGError.FacebookException.getErrCode(), failed.getInt("errorCode"));
        assertEquals("no network", failed.getString("extra"));

        // picture() writes a small PNG into the game's files; shareImage shares it as photo
        // content that carries a bitmap.
        File png = picture("shot.png");
        call("CGFacebookWrapper.shareImage " + png.getPath(), "OnShareSuccess");
        assertNotNull(((SharePhotoContent) lastShared()).getPhotos().get(0).getBitmap());

        // the open graph story is deprecated: it does nothing and answers nothing
        int shared = ShareDialog.getSharedContents().size();
        // The shareLink after the open graph call gives the test an answer to wait for. After it,
        // no answer mentions OpenGraph and only one more content was shared, namely the link.
        game.answers.clear();
        game.call("CGFacebookWrapper.shareOpenGraphStory share game game-1 Title Description https://cdn.caltanix.com/a.png Title");
        game.call("CGFacebookWrapper.shareLink https://www.caltanix.com/after");
        game.await("OnShareSuccess");
        assertTrue(game.answers.toString(), game.answers.stream().noneMatch(answer -> answer.contains("OpenGraph")));
        assertEquals(shared + 1, ShareDialog.getSharedContents().size());

        // Without platform ids the request answers an empty JSON array as text; with one id, that
        // id inside an array.
        JSONObject request = json(call("CGFacebookWrapper.sendGameRequest Come and play", "OnSendGameRequestSuccess"));
        assertFalse(request.getString("request_id").isEmpty());
        assertEquals("[]", request.getString("platform_ids"));
        JSONObject toFriend = json(call("CGFacebookWrapper.sendGameRequestWithPlatformId Hi 100000000000601", "OnSendGameRequestSuccess"));
        assertEquals("[\"100000000000601\"]", toFriend.getString("platform_ids"));
        FacebookSdk.cancelNextDialog();
        assertEquals(CGError.FacebookUserCanceledAction.getErrCode(), errorCode(call("CGFacebookWrapper.sendGameRequest Hi", "OnSendGameRequestError")));

        // no link opened the game: its payload is empty
        assertEquals("", json(call("CGFacebookWrapper.getPayload", "onGetPayloadSuccess")).getString("payload"));

        // The logger is cleared so that the list holds only the four events below. The calls are
        // not awaited, and the list is read right after them.
        AppEventsLogger.clearLoggedEvents();
        game.call("CGFacebookWrapper.logEvent level_up");
        game.call("CGFacebookWrapper.logEvent level_up {\"level\":\"3\"}");
        game.call("CGFacebookWrapper.logPurchase 4.99 USD {\"item\":\"gems\"}");
        // A purchase with "" as parameters still gets its currency, but no item parameter.
        game.call("CGFacebookWrapper.logPurchase 0.99 EUR \"\"");
        List<AppEventsLogger.Event> events = AppEventsLogger.getLoggedEvents();
        assertEquals(List.of("level_up", "level_up", "fb_mobile_purchase", "fb_mobile_purchase"),
                events.stream().map(e -> e.name).collect(Collectors.toList()));
        assertTrue(events.get(0).parameters.isEmpty());
        assertEquals("3", events.get(1).parameters.getString("level"));
        // A delta of 0 asks for exactly 4.99 as the purchase's value to sum.
        assertEquals(4.99, events.get(2).valueToSum, 0);
        assertEquals("USD", events.get(2).parameters.getString("fb_currency"));
        assertEquals("gems", events.get(2).parameters.getString("item"));
        assertEquals("EUR", events.get(3).parameters.getString("fb_currency"));
        assertNull(events.get(3).parameters.getString("item"));
    }

    @Test
    public void pictureSharesGoUpAsAShortLinkToTheGame() throws Exception {
        start();
        LoginManager.setLocalPlayer("100000000000700", "Gil Fb");
        String fpid = SocialLoginTest.session(call("CGAccountWrapper.login 2", "OnLoginSuccess")).getString("fpid");

        // a picture on the web: its short link is shared (the wrapper's second argument carries the picture, as FacebookHelper reads it)
        call("CGFacebookWrapper.shareMultipleLink 1 https://cdn.caltanix.com/shots/win.png Victory Rematch payload-1", "OnShareSuccess");
        // received() lists the newest first, so get(0) is this share's short link. With first
        // argument 1 the picture address goes into img_url unchanged, and the sender is the
        // player's fpid.
        BackendStandIn.Received build = received("/shortlink").get(0);
        assertEquals("https://cdn.caltanix.com/shots/win.png", build.params.get("img_url"));
        assertEquals("Victory", build.params.get("title"));
        assertEquals("Rematch", build.params.get("content"));
        assertEquals("payload-1", build.params.get("payload"));
        assertEquals(fpid, build.params.get("sender_id"));
        assertEquals("1234567890123456", build.params.get("facebook_app_id"));
        String link = ((ShareLinkContent) lastShared()).getContentUrl().toString();
        assertTrue(link, link.startsWith("https://link.caltanix.com/"));

        // a picture of the game's: uploaded first, its address goes into the short link
        File png = picture("win.png");
        // With first argument 0 the local file is uploaded as a multipart part named by its file
        // name. The newest short link then carries the address under the social uploads path that
        // the upload gave back.
        call("CGFacebookWrapper.shareMultipleLink 0 " + png.getPath() + " Victory Rematch payload-2", "OnShareSuccess");
        assertTrue(received("/facebook/upload_image").get(0).body.contains("filename=\"win.png\""));
        String uploaded = received("/shortlink").get(0).params.get("img_url");
        assertTrue(uploaded, uploaded.startsWith("https://cdn.caltanix.com/social/uploads/") && uploaded.endsWith("/win.png"));
        // A path to no file fails before any short link, with the upload error for a missing
        // picture.
        assertEquals(CGError.CGErrorUploadImgNotExists.getErrCode(),
                errorCode(call("CGFacebookWrapper.shareMultipleLink 0 /no/such.png Victory Rematch payload-2", "OnShareError")));
        File big = new File(png.getParentFile(), "big.png");
        // 1024 * 1024 + 1 = 1,048,577 zero bytes, which is refused with the too-big error; its
        // content is no PNG at all.
        java.nio.file.Files.write(big.toPath(), new byte[1024 * 1024 + 1]);
        assertEquals(CGError.CGErrorUploadImgTooBig.getErrCode(),
                errorCode(call("CGFacebookWrapper.shareMultipleLink 0 " + big.getPath() + " Victory Rematch payload-2", "OnShareError")));
        // A failing upload answers UploadImgFail; the endpoint is recovered so the gallery share
        // below can upload again.
        game.backend.fail("/facebook/upload_image");
        assertEquals(CGError.CGErrorUploadImgFail.getErrCode(),
                errorCode(call("CGFacebookWrapper.shareMultipleLink 0 " + png.getPath() + " Victory Rematch payload-2", "OnShareError")));
        game.backend.recover("/facebook/upload_image");

        // a picture the player picks in the gallery
        game.answers.clear();
        game.call("CGFacebookWrapper.launchPicker Victory Rematch payload-3");
        // The intent given back is checked to be a pick of any image type. The picked png then
        // goes through the same upload and short link, taking the title and payload from
        // launchPicker.
        Intent picker = game.returnPicture(png);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        game.await("OnShareSuccess");
        assertEquals("Victory", received("/shortlink").get(0).params.get("title"));
        assertEquals("payload-3", received("/shortlink").get(0).params.get("payload"));

        // the short link names its sender: without a logged in player there is none
        call("CGAccountWrapper.logout", "OnLogout");
        // The short link needs a sender fpid, so after logout the share fails with
        // UserNotLoggedIn.
        assertEquals(CGError.UserNotLoggedIn.getErrCode(),
                errorCode(call("CGFacebookWrapper.shareMultipleLink 1 https://cdn.caltanix.com/shots/win.png Victory Rematch payload-1", "OnShareError")));
    }

    @Test
    public void theSystemShareSheetSharesAPictureOfTheGame() throws Exception {
        start();
        File png = picture("share.png");
        // The share line is a JSON object with the file path as content and Image as shareType.
        // Success is an OnShareCallback answer without an error key.
        JSONObject shared = json(call("SystemShareUtilWrapper.share {\"content\":\"" + png.getPath() + "\",\"shareType\":\"Image\"}", "OnShareCallback"));
        assertFalse(shared.has("error"));
        // getNextStartedActivity takes the started intent off the queue, which lets the final null
        // check prove that the two failing shares started nothing.
        Intent chooser = shadowOf(game.activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // A text file under the same folder is refused as not an image, and a request without
        // content is refused as missing its parameters.
        File notes = new File(png.getParentFile(), "notes.txt");
        java.nio.file.Files.writeString(notes.toPath(), "not a picture");
        JSONObject notPicture = json(call("SystemShareUtilWrapper.share {\"content\":\"" + notes.getPath() + "\",\"shareType\":\"Image\"}", "OnShareCallback"));
        assertEquals(CGError.FileIsNotImage.getErrCode(), errorCode(notPicture.toString()));
        assertEquals(CGError.CGParamsMissing.getErrCode(), errorCode(call("SystemShareUtilWrapper.share {\"shareType\":\"Image\"}", "OnShareCallback")));
        assertNull(shadowOf(game.activity.get()).getNextStartedActivity());
    }

    /** The game closes (its activity is destroyed), so that the next test's game activity is the SDK's current one. */
    @After
    public void close() {
        // The lifecycle is walked pause, stop, destroy in that order.
        game.activity.pause().stop().destroy();
    }

    /** Starts the game, hands the wrappers their callbacks and installs the SDK, as a Unity game does. */
    private void start() throws Exception {
        game = new UnityGame().launch();
        game.call("CGSdkWrapper.setDelegate");
        game.call("CGAccountWrapper.setDelegate");
        game.call("CGFacebookWrapper.setDelegate");
        game.call("SystemShareUtilWrapper.setDelegate");
        game.call("CGSdkWrapper.install Sandbox");
        game.await("OnSdkInstallSuccess");
        GraphRequest.clearAnswers();
        // The login state can outlive a test, so a player left logged in is logged out to let
        // every test start without a player.
        if ((boolean) game.call("CGAccountWrapper.isUserLoggedIn")) {
            call("CGAccountWrapper.logout", "OnLogout");
        }
    }

    /**
     * The picture URL is built from the id, which lets the friends test check pic for a known id.
     */
    private static JSONObject friend(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://graph.example/" + id + ".jpg")));
    }

    private static ShareContent lastShared() {
        // The newest content is the last in the list; with nothing shared, get(-1) throws.
        List<ShareContent> shared = ShareDialog.getSharedContents();
        return shared.get(shared.size() - 1);
    }

    /** A small PNG where the game keeps its files. */
    private File picture(String name) throws Exception {
        File file = new File(game.activity.get().getFilesDir(), name);
        // A new BufferedImage is all black, which is enough for the code to read it as a picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Calls a wrapper method and waits for its answer. */
    private String call(String line, String answer) throws Exception {
        // Old answers are dropped so that await can only find the answer to this call, not an
        // earlier answer of the same name.
        game.answers.clear();
        game.call(line);
        return game.await(answer);
    }

    /** The requests to one path, the latest first. */
    private List<BackendStandIn.Received> received(String path) {
        // path.equals(r.path) lets requests without a path just fail to match. The list is
        // reversed so that get(0) is the newest request.
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream()
                .filter(r -> path.equals(r.path)).collect(Collectors.toList());
        java.util.Collections.reverse(requests);
        return requests;
    }

    /** The requests of one passport service, the latest first. */
    private List<BackendStandIn.Received> requests(String service) {
        // Passport requests are told apart by their service_name parameter, not by their path; the
        // list is reversed so that the newest comes first.
        List<BackendStandIn.Received> requests = game.backend.getReceived().stream()
                .filter(r -> service.equals(r.params.get("service_name"))).collect(Collectors.toList());
        java.util.Collections.reverse(requests);
        return requests;
    }
}
