[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44622-a
Title1=Dawn Walk
Length1=-1
File2=http://localhost:8765/stream/44622-b
Title2=Fireside Hour
Length2=-1
Version=2
