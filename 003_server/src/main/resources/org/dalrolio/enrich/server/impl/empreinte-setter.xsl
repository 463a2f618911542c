<?xml version="1.0" encoding="UTF-8"?>
<!-- Copie le document et pose l'empreinte reçue en paramètre sur l'élément racine. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="empreinte"/>
	<xsl:template match="/*">
		<xsl:copy>
			<xsl:copy-of select="@*"/>
			<xsl:attribute name="empreinte" select="$empreinte"/>
			<xsl:copy-of select="node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
