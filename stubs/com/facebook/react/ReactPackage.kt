// Stand-in for React Native's ReactPackage: a package the host is built from.
package com.facebook.react

interface ReactPackage
