package com.rentebex.eas;

public final class BuildConfig {
}
