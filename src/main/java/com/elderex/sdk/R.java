package com.elderex.sdk;

public final class R {
}
