-- Tablas y columnas que el programa lee y escribe.
create schema sis;
create schema inv;
create schema fact;

create table sis.empresa (
    codigo text,
    nombre text,
    ruc text,
    directorio text,
    clave_certificado text,
    correo_fact text,
    activado text,
    activado_hasta text,
    puede_enviar_correo text,
    correo_hasta text
);

create table inv.operacion (
    empresa text,
    sucursal text,
    periodo text,
    ambiente text,
    codigo text,
    cliente_proveedor text,
    clave_generada text,
    estado_autorizacion text,
    fecha_autorizacion text,
    estado text,
    estado_detalle text,
    act text,
    enviado_correo text
);

create table fact.guia_cabecera (
    empresa text,
    sucursal text,
    periodo text,
    ambiente text,
    codigo text,
    clave_generada text,
    estado_autorizacion text,
    fecha_autorizacion text,
    estado text,
    estado_detalle text,
    act text
);

create table fact.errores_operacion (
    operacion text,
    empresa text,
    sucursal text,
    periodo text,
    mensaje text,
    fecha_reg timestamp,
    tipo_operacion text
);

create table fact.cliente_proveedor (
    empresa text,
    codigo text,
    nombre text,
    apellido text,
    email text
);
