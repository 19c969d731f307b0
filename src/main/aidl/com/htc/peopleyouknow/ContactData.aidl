package com.htc.peopleyouknow;

parcelable ContactData;
