package uts.sdk.modules.utsNativeSaver
