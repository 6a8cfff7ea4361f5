// Stand-in for Play services' Api (play-services-base): names a service a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {}
        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {}
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override public String toString() {
        return name;
    }
}
