// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx), which no registry here serves.
package com.google.firebase.ktx

object Firebase
