<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the control report written by the DSC tool (rapport/message) into the HTML
     report that ServerProvider.getRapport hands to the user. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/rapport">
    <html>
      <head><title>Rapport de contrôle</title></head>
      <body>
        <h1>Rapport de contrôle</h1>
        <p>Document : <xsl:value-of select="@source"/> (<xsl:value-of select="@nbErreurs"/> erreur(s))</p>
        <table border="1">
          <tr><th>Niveau</th><th>Message</th></tr>
          <xsl:for-each select="message">
            <tr><td><xsl:value-of select="@niveau"/></td><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
