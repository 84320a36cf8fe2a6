[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44632-a
Title1=Blossom Hour
Length1=-1
File2=http://localhost:8765/stream/44632-b
Title2=Barn Dance
Length2=-1
Version=2
