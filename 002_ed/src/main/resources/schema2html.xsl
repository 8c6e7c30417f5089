<?xml version="1.0" encoding="UTF-8"?>
<!-- Plain stylesheet for Schema2HTML: renders the XML that each of its modes writes as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>
  <xsl:template match="/schema">
    <html>
      <head><title><xsl:value-of select="@title"/></title></head>
      <body>
        <h1><xsl:value-of select="@title"/></h1>
        <xsl:if test="objectclass">
          <table border="1">
            <tr><th></th><th>Objectclass</th><th>Description</th></tr>
            <xsl:for-each select="objectclass">
              <tr>
                <td><xsl:value-of select="@bullet"/></td>
                <td><xsl:value-of select="@name"/></td>
                <td><xsl:value-of select="@description"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
        <xsl:for-each select="attribute">
          <h2><xsl:value-of select="@name"/></h2>
          <table border="1">
            <xsl:for-each select="*">
              <tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
