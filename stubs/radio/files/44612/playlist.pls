[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44612-a
Title1=Dawn Chorus
Length1=-1
File2=http://localhost:8765/stream/44612-b
Title2=Estuary Report
Length2=-1
Version=2
