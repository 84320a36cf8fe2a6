[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44626-a
Title1=Dawn Watch
Length1=-1
File2=http://localhost:8765/stream/44626-b
Title2=Night Shift
Length2=-1
Version=2
