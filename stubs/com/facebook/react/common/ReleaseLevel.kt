// Stand-in for React Native's release levels, as MainApplication reads them.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
