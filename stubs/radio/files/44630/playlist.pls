[playlist]
NumberOfEntries=2
File1=http://localhost:8765/stream/44630-a
Title1=Jetty Breakfast
Length1=-1
File2=http://localhost:8765/stream/44630-b
Title2=Pier Nights
Length2=-1
Version=2
