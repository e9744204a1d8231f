#!/usr/bin/env python3
# Writes the short test tones (1 s, 8 kHz, mono, 8-bit PCM WAV) served from stubs/radio and
# bundled in src/main/assets. Run from the project root: python3 stubs/radio/make_tones.py
import math
import wave

RATE = 8000

TONES = {
	"stubs/radio/track1.wav": 523,
	"stubs/radio/track2.wav": 659,
	"src/main/assets/Audio602605/playlist_1043837_781143_602605/tone_c4.wav": 262,
	"src/main/assets/Audio602605/playlist_1043837_781143_602605/tone_d4.wav": 294,
	"src/main/assets/Audio604458/playlist_1043837_781143_604458/tone_e4.wav": 330,
	"src/main/assets/Audio604458/playlist_1043837_781143_604458/tone_f4.wav": 349,
	"src/main/assets/Audio604461/playlist_1043837_781143_604461/tone_g4.wav": 392,
	"src/main/assets/Audio604461/playlist_1043837_781143_604461/tone_a4.wav": 440,
}

for path, freq in TONES.items():
	frames = bytes(int(128 + 100 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(RATE))
	with wave.open(path, "wb") as w:
		w.setnchannels(1)
		w.setsampwidth(1)
		w.setframerate(RATE)
		w.writeframes(frames)
