[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44640-a
Title1=Boardwalk Breakfast
Length1=-1
File2=http://localhost:8765/stream/44640-b
Title2=Midnight Slide
Length2=-1
Version=2
