package com.talvora.sdk.appstore.node;

parcelable DldItem;
