[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44628-a
Title1=Club Session
Length1=-1
File2=http://localhost:8765/stream/44628-b
Title2=Midnight Set
Length2=-1
Version=2
