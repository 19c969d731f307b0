/*
 * Checks the friend-suggestion service as a client sees it. The tests cover suggestions matched
 * from contact emails and mobile numbers through a local API server, following a user, opening a
 * profile, and the friend-request calls the service rejects. Every test except the unbound one
 * signs in first and then binds through a Binder wrapper, so arguments and results cross Parcels.
 * Results come back as int codes: the tests expect 1 for success, 0 for a failed follow or an
 * empty uid, and 4 for the friend-request calls.
 */
package com.htc.htctwitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.peopleyouknow.ContactData;
import com.htc.peopleyouknow.FriendSuggestion;
import com.htc.peopleyouknow.IPeopleYouKnowService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TwitterApiServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PeopleYouKnowPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TwitterApiServer api;

    /**
     * Stops the server only if the test started one; bind_withoutSignedInAccount never does.
     */
    @After
    public void stopApi() {
        if (api != null) api.stop();
    }

    /**
     * The server, package signing and sign-in must come before binding, because bind returns null
     * when no account is signed in.
     */
    private IPeopleYouKnowService signInAndBind() throws Exception {
        api = Host.startApi();
        Host.signPackage(app);
        Host.signIn(app);
        return bind();
    }

    /** Binds the service as the system does; the client gets a proxy, as from another process. */
    private IPeopleYouKnowService bind() {
        Intent intent = new Intent(app, PeopleYouKnowPlugin.class);
        // Creates the service and calls onBind directly; a null binder means the service refused
        // the bind.
        IBinder service = Robolectric.buildService(PeopleYouKnowPlugin.class, intent).create().get().onBind(intent);
        if (service == null) return null;
        // The wrapping Binder has no local interface attached, so asInterface returns a proxy
        // instead of the service's own stub. Every call is then marshalled into Parcels and passed
        // unchanged to the real binder.
        return IPeopleYouKnowService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
    }

    /**
     * A null email or mobile leaves that list empty rather than adding a null entry.
     */
    private static ContactData contact(long rawContactId, String email, String mobile) {
        ContactData contact = new ContactData(rawContactId);
        if (email != null) contact.emailsList.add(email);
        if (mobile != null) contact.mobilesList.add(mobile);
        return contact;
    }

    @Test
    public void friendSuggestion_givesUnfollowedUsersWithTheMatchedContact() throws Exception {
        IPeopleYouKnowService service = signInAndBind();
        // The service writes a status code into this one-element array; starting at -1 shows that
        // the value really came back across the Parcel.
        int[] status = {-1};

        FriendSuggestion[] suggestions = service.getFriendSuggestion(new ContactData[] {
                contact(11, "bob@example.com", null),
                contact(12, "nobody@example.com", "+15550001004")}, status);

        assertEquals(1, status[0]);
        assertEquals(1, suggestions.length);
        assertEquals("1004", suggestions[0].getFriendUID());
        assertEquals("dave", suggestions[0].getFriendName());
        assertEquals(12, suggestions[0].getMatchedRawContactID());
    }

    @Test
    public void friendSuggestion_longListsGoOutOnce_andAContactMayLackAList() throws Exception {
        IPeopleYouKnowService service = signInAndBind();
        int[] status = {-1};
        // dave's email goes in the first batch, the 150 numbers take two
        ContactData manyNumbers = new ContactData(14);
        // Adds 150 distinct numbers, +15552001000 through +15552001149, and still expects only the
        // single email match.
        for (int i = 0; i < 150; i++) manyNumbers.mobilesList.add("+1555200" + (1000 + i));
        assertEquals(1, service.getFriendSuggestion(new ContactData[] {
                contact(12, "dave@example.com", null), manyNumbers}, status).length);

        // a null email list, as a Parcel may bring it; the number matches dave
        ContactData noEmails = contact(13, null, "+15550001004");
        // Sets the field itself to null, which the contact helper never does.
        noEmails.emailsList = null;
        FriendSuggestion[] suggestions = service.getFriendSuggestion(new ContactData[] {noEmails}, status);
        assertEquals(1, suggestions.length);
        assertEquals(13, suggestions[0].getMatchedRawContactID());
    }

    @Test
    public void bind_withoutSignedInAccount_givesNothing() {
        assertNull(bind());
    }

    @Test
    public void requestFriend_followsTheUser() throws Exception {
        IPeopleYouKnowService service = signInAndBind();

        assertEquals(1, service.requestFriend("1004"));
        int[] status = {-1};
        FriendSuggestion[] suggestions = service.getFriendSuggestion(
                new ContactData[] {contact(12, "dave@example.com", null)}, status);
        // After the follow, the same contact produces no suggestion.
        assertEquals(0, suggestions.length);
        // a user the API doesn't know
        assertEquals(0, service.requestFriend("9999"));
    }

    @Test
    public void requestFriend_emptyUid_givesZero() throws Exception {
        IPeopleYouKnowService service = signInAndBind();

        // An empty uid is refused with 0.
        assertEquals(0, service.requestFriend(""));
    }

    @Test
    public void openProfile_sendsTheDeeplinkToDeeplinkRedirectActivity() throws Exception {
        IPeopleYouKnowService service = signInAndBind();

        assertEquals(1, service.openProfile("1004"));

        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(DeeplinkRedirectActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("com.htc.action.PLUGIN_PROFILE", profile.getAction());
        assertEquals("twitter://user?user_id=1004", profile.getDataString());
    }

    @Test
    public void friendRequests_areNotSupported() throws Exception {
        IPeopleYouKnowService service = signInAndBind();
        int[] status = {-1};

        // getFriendRequest returns null and sets status to 4, and confirmFriendRequest returns the
        // same 4.
        assertNull(service.getFriendRequest(status));
        assertEquals(4, status[0]);
        assertEquals(4, service.confirmFriendRequest("1002"));
    }
}
