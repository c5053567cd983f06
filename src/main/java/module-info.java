/* packages "xt.audio" */
open module xt.audio {
  /* implied requires: version "17.0.10" */
  requires transitive com.sun.jna;

  // Only xt.audio is exported; the open module also permits reflection into every package.
  exports xt.audio;
}
