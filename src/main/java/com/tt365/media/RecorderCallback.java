/*
 * Interface with no members; MovieRecorderView holds a field of this type.
 */
package com.tt365.media;

public interface RecorderCallback {
}
