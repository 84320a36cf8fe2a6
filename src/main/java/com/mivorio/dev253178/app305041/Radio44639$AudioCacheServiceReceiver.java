package com.mivorio.dev253178.app305041;
