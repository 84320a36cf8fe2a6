[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44624-a
Title1=Farm Hour
Length1=-1
File2=http://localhost:8765/stream/44624-b
Title2=Evening Reel
Length2=-1
Version=2
