// Stand-in for Firebase's Kotlin entry point (Firebase is not served and needs Google's servers).
package com.google.firebase.ktx

object Firebase
