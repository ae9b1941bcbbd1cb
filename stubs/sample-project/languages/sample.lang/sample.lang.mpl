<?xml version="1.0" encoding="UTF-8"?>
<language namespace="sample.lang" uuid="5d0e3a2b-8c1f-4e6a-9b7d-2f4c6e8a0b13" languageVersion="0" moduleVersion="0">
  <languageVersions>
    <language slang="l:c72da2b9-7cce-4447-8389-f407dc1158b7:jetbrains.mps.lang.structure" version="9" />
  </languageVersions>
</language>
