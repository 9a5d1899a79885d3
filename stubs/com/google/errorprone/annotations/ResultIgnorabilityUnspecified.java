// Stand-in for an Error Prone annotation that Google Play services ship with their own code and
// the served error_prone_annotations lack: marks a method whose result may or may not be used.
package com.google.errorprone.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface ResultIgnorabilityUnspecified {
}
