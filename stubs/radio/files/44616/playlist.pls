[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44616-a
Title1=Breakfast Programme
Length1=-1
File2=http://localhost:8765/stream/44616-b
Title2=Drive-time Programme
Length2=-1
Version=2
