[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44644-a
Title1=Tide Report
Length1=-1
File2=http://localhost:8765/stream/44644-b
Title2=Night Watch
Length2=-1
Version=2
