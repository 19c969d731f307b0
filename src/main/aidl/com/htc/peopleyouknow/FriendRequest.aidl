package com.htc.peopleyouknow;

parcelable FriendRequest;
