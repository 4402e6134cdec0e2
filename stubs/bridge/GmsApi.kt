// Stand-in for Play services' internal API descriptor class (obfuscated
// com.google.android.gms.common.api.h_2); no public form exists.
package com.google.android.gms.common.api

class h_2
