[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44608-a
Title1=Cellar Session
Length1=-1
File2=http://localhost:8765/stream/44608-b
Title2=Rooftop Session
Length2=-1
Version=2
