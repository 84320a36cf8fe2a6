[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44620-a
Title1=Commute Show
Length1=-1
File2=http://localhost:8765/stream/44620-b
Title2=Late Lounge
Length2=-1
Version=2
