// Stand-in for Play services' Api (a sign-in/cloud service, not rebuilt): the token that names an
// API, here only Drive.API.
package com.google.android.gms.common.api;

public final class Api {
}
