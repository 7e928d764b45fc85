sd.
