[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44634-a
Title1=Valley Breakfast
Length1=-1
File2=http://localhost:8765/stream/44634-b
Title2=Fireside Evening
Length2=-1
Version=2
