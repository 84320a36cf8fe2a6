[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44618-a
Title1=Farm Report
Length1=-1
File2=http://localhost:8765/stream/44618-b
Title2=Country Evening
Length2=-1
Version=2
