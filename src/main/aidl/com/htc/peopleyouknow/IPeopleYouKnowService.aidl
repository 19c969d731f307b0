package com.htc.peopleyouknow;

import com.htc.peopleyouknow.ContactData;
import com.htc.peopleyouknow.FriendRequest;
import com.htc.peopleyouknow.FriendSuggestion;

/** Friend requests and suggestions of the signed-in account; each int[] carries a status back. */
interface IPeopleYouKnowService {
    FriendRequest[] getFriendRequest(inout int[] status);
    int IgnoreFriendRequest(String uid);
    int confirmFriendRequest(String uid);
    FriendSuggestion[] getFriendSuggestion(in ContactData[] contacts, inout int[] status);
    int requestFriend(String uid);
    int openProfile(String uid);
}
