package com.htc.lib2.opensense.social;

parcelable SocialPluginResponse;
