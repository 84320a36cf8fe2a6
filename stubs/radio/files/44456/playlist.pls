[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44456-morning
Title1=Morning Show
Length1=-1
File2=http://localhost:8765/stream/44456-evening
Title2=Evening Show
Length2=-1
Version=2
