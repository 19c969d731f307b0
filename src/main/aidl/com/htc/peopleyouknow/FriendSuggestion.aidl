package com.htc.peopleyouknow;

parcelable FriendSuggestion;
