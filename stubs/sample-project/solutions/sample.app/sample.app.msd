<?xml version="1.0" encoding="UTF-8"?>
<solution name="sample.app" uuid="a4b9c2d1-6e3f-4a8b-b5c7-9d0e1f2a3b4c" moduleVersion="0">
  <dependencies>
    <dependency reexport="false">5d0e3a2b-8c1f-4e6a-9b7d-2f4c6e8a0b13(sample.lang)</dependency>
  </dependencies>
  <languageVersions>
    <language slang="l:f3061a53-9226-4cc5-a443-f952ceaf5816:jetbrains.mps.baseLanguage" version="12" />
  </languageVersions>
</solution>
