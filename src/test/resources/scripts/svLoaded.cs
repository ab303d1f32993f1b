svLoaded = "yes";
