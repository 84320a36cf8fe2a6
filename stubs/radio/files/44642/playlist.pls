[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44642-a
Title1=Early Set
Length1=-1
File2=http://localhost:8765/stream/44642-b
Title2=Late Set
Length2=-1
Version=2
