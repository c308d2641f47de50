// Replacement for the Nokia UI API's Sound, which no registry serves.
// SoundPlayer only declares an array of it; the game plays its tunes through MMAPI.
package com.nokia.mid.sound;

public class Sound {
}
